/*
 * Declares seven public int constants in a final class that has no methods and holds no other
 * state.
 */
package com.ironsource.WSO.ekkhgtgokcoiogeiiggeeco;

public final class srpvulalwuslmmvyvmraprmrubsbm {
    /**
     * Each value is a compile-time constant, so Java copies it into any class that reads it, and
     * changing it means recompiling those readers.
     */
    public static final int ZFZAXZTIIX = -541677126;
    public static final int NNMRPNGROD = -50432148;
    public static final int IWCZYIGIAC = -1452253548;
    public static final int YYNZKHTYJF = 435260996;
    public static final int NRWCALVIAB = -1444965280;
    public static final int JLXMFYAYVD = -34846931;
    public static final int OGHGISDBFU = -647879614;
}
