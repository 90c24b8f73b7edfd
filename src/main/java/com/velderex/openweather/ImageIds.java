/*
 * Maps a pair of integers, a table type and an index within that table, to an Android drawable
 * resource id. The constructor fills a fixed array of 27 tables, one per TYPE_ constant, each
 * holding an int array of R.drawable ids in a set order. get then reads mTables[type].mIds[id]
 * with no checks. Table lengths differ by type, so the valid index range depends on which table is
 * chosen.
 */
package com.velderex.openweather;

/**
 * Every instance builds its own set of tables; only the constants are static, so two instances
 * hold separate arrays with equal contents.
 */
public class ImageIds {
    /**
     * Type constants double as indexes into mTables, so they must stay dense from 0 and below
     * TABLE_LENGTH. From 0 through 21 each day constant is even and its _NIGHT partner is the next
     * odd number, for example TYPE_OMG_WA_386X326 = 6 and TYPE_OMG_WA_386X326_NIGHT = 7.
     */
    public static final int TYPE_OMG_WB_75X75 = 0;
    public static final int TYPE_OMG_WB_75X75_NIGHT = 1;
    public static final int TYPE_OMG_WB_386X326 = 2;
    public static final int TYPE_OMG_WB_386X326_NIGHT = 3;
    public static final int TYPE_OMG_WB_B_386X326 = 4;
    public static final int TYPE_OMG_WB_B_386X326_NIGHT = 5;
    public static final int TYPE_OMG_WA_386X326 = 6;
    public static final int TYPE_OMG_WA_386X326_NIGHT = 7;
    public static final int TYPE_OMG_WS_386X326 = 8;
    public static final int TYPE_OMG_WS_386X326_NIGHT = 9;
    public static final int TYPE_OMG_WR_386X326 = 10;
    public static final int TYPE_OMG_WR_386X326_NIGHT = 11;
    /**
     * The three CONTENT_BG pairs continue the even/odd day and night layout begun at 0, occupying
     * slots 12 through 17.
     */
    public static final int TYPE_CONTENT_BG_A = 12;
    public static final int TYPE_CONTENT_BG_A_NIGHT = 13;
    public static final int TYPE_CONTENT_BG_B = 14;
    public static final int TYPE_CONTENT_BG_B_NIGHT = 15;
    public static final int TYPE_CONTENT_BG_C = 16;
    public static final int TYPE_CONTENT_BG_C_NIGHT = 17;
    /**
     * TOP_BG and WINDOW_BG pairs keep the even/odd layout, but their tables have 24 entries rather
     * than 19.
     */
    public static final int TYPE_TOP_BG = 18;
    public static final int TYPE_TOP_BG_NIGHT = 19;
    public static final int TYPE_WINDOW_BG = 20;
    public static final int TYPE_WINDOW_BG_NIGHT = 21;
    /**
     * From here on the constants have no _NIGHT partner, so the even/odd pairing ends at 21.
     */
    public static final int TYPE_HOURLY_RAIN = 22;
    public static final int TYPE_RAIN = 23;
    public static final int TYPE_TEMP_ICON = 24;
    public static final int TYPE_TEMP_CHANGE = 25;
    public static final int TYPE_FINEDUST = 26;

    /**
     * Must equal the largest TYPE_ value plus one; with TYPE_FINEDUST = 26 that is 27. If a type
     * is added without raising this value, the constructor throws ArrayIndexOutOfBoundsException
     * when it assigns the new slot.
     */
    private static final int TABLE_LENGTH = 27;

    /**
     * Indexed by TYPE_ constant. A slot the constructor does not fill stays null, and get on that
     * type would throw NullPointerException; at present every slot from 0 to 26 is assigned.
     */
    private Table[] mTables = new Table[TABLE_LENGTH];

    /**
     * Builds each table from a literal array; the position of an id inside its array is the index
     * callers pass to get, so reordering entries changes which drawable every caller receives for
     * that index.
     */
    public ImageIds()
    {
        // The day tables for the omg and content images each hold 19 entries, indexes 0 through
        // 18, whose resource names run 01 to 19 in order, so index i maps to the name numbered i +
        // 1.
        mTables[TYPE_OMG_WB_75X75] = new Table(new int[]{
                R.drawable.omg_wb_01_75x75,
                R.drawable.omg_wb_02_75x75,
                R.drawable.omg_wb_03_75x75,
                R.drawable.omg_wb_04_75x75,
                R.drawable.omg_wb_05_75x75,
                R.drawable.omg_wb_06_75x75,
                R.drawable.omg_wb_07_75x75,
                R.drawable.omg_wb_08_75x75,
                R.drawable.omg_wb_09_75x75,
                R.drawable.omg_wb_10_75x75,
                R.drawable.omg_wb_11_75x75,
                R.drawable.omg_wb_12_75x75,
                R.drawable.omg_wb_13_75x75,
                R.drawable.omg_wb_14_75x75,
                R.drawable.omg_wb_15_75x75,
                R.drawable.omg_wb_16_75x75,
                R.drawable.omg_wb_17_75x75,
                R.drawable.omg_wb_18_75x75,
                R.drawable.omg_wb_19_75x75
        });

        // Night variant with the same 19-entry length as its day table. Only indexes 0 to 2
        // differ, using names numbered 20, 21 and 22, while indexes 3 to 18 reuse the day
        // drawables 04 to 19. Equal lengths let the same index be used against either table.
        mTables[TYPE_OMG_WB_75X75_NIGHT] = new Table(new int[]{
                R.drawable.omg_wb_20_75x75,
                R.drawable.omg_wb_21_75x75,
                R.drawable.omg_wb_22_75x75,
                R.drawable.omg_wb_04_75x75,
                R.drawable.omg_wb_05_75x75,
                R.drawable.omg_wb_06_75x75,
                R.drawable.omg_wb_07_75x75,
                R.drawable.omg_wb_08_75x75,
                R.drawable.omg_wb_09_75x75,
                R.drawable.omg_wb_10_75x75,
                R.drawable.omg_wb_11_75x75,
                R.drawable.omg_wb_12_75x75,
                R.drawable.omg_wb_13_75x75,
                R.drawable.omg_wb_14_75x75,
                R.drawable.omg_wb_15_75x75,
                R.drawable.omg_wb_16_75x75,
                R.drawable.omg_wb_17_75x75,
                R.drawable.omg_wb_18_75x75,
                R.drawable.omg_wb_19_75x75
        });

        // Same 19-entry layout as the 75x75 table, with the 386x326 drawables.
        mTables[TYPE_OMG_WB_386X326] = new Table(new int[]{
                R.drawable.omg_wb_01_386x326,
                R.drawable.omg_wb_02_386x326,
                R.drawable.omg_wb_03_386x326,
                R.drawable.omg_wb_04_386x326,
                R.drawable.omg_wb_05_386x326,
                R.drawable.omg_wb_06_386x326,
                R.drawable.omg_wb_07_386x326,
                R.drawable.omg_wb_08_386x326,
                R.drawable.omg_wb_09_386x326,
                R.drawable.omg_wb_10_386x326,
                R.drawable.omg_wb_11_386x326,
                R.drawable.omg_wb_12_386x326,
                R.drawable.omg_wb_13_386x326,
                R.drawable.omg_wb_14_386x326,
                R.drawable.omg_wb_15_386x326,
                R.drawable.omg_wb_16_386x326,
                R.drawable.omg_wb_17_386x326,
                R.drawable.omg_wb_18_386x326,
                R.drawable.omg_wb_19_386x326
        });

        // Unlike the 75x75 night table, indexes 1 and 2 both map to omg_wb_21_386x326, so
        // get(TYPE_OMG_WB_386X326_NIGHT, 1) and get(TYPE_OMG_WB_386X326_NIGHT, 2) return the same
        // id. Indexes 3 to 18 again reuse the day drawables.
        mTables[TYPE_OMG_WB_386X326_NIGHT] = new Table(new int[]{
                R.drawable.omg_wb_20_386x326,
                R.drawable.omg_wb_21_386x326,
                R.drawable.omg_wb_21_386x326,
                R.drawable.omg_wb_04_386x326,
                R.drawable.omg_wb_05_386x326,
                R.drawable.omg_wb_06_386x326,
                R.drawable.omg_wb_07_386x326,
                R.drawable.omg_wb_08_386x326,
                R.drawable.omg_wb_09_386x326,
                R.drawable.omg_wb_10_386x326,
                R.drawable.omg_wb_11_386x326,
                R.drawable.omg_wb_12_386x326,
                R.drawable.omg_wb_13_386x326,
                R.drawable.omg_wb_14_386x326,
                R.drawable.omg_wb_15_386x326,
                R.drawable.omg_wb_16_386x326,
                R.drawable.omg_wb_17_386x326,
                R.drawable.omg_wb_18_386x326,
                R.drawable.omg_wb_19_386x326
        });

        mTables[TYPE_OMG_WB_B_386X326] = new Table(new int[]{
                R.drawable.omg_wb_b_01_386x326,
                R.drawable.omg_wb_b_02_386x326,
                R.drawable.omg_wb_b_03_386x326,
                R.drawable.omg_wb_b_04_386x326,
                R.drawable.omg_wb_b_05_386x326,
                R.drawable.omg_wb_b_06_386x326,
                R.drawable.omg_wb_b_07_386x326,
                R.drawable.omg_wb_b_08_386x326,
                R.drawable.omg_wb_b_09_386x326,
                R.drawable.omg_wb_b_10_386x326,
                R.drawable.omg_wb_b_11_386x326,
                R.drawable.omg_wb_b_12_386x326,
                R.drawable.omg_wb_b_13_386x326,
                R.drawable.omg_wb_b_14_386x326,
                R.drawable.omg_wb_b_15_386x326,
                R.drawable.omg_wb_b_16_386x326,
                R.drawable.omg_wb_b_17_386x326,
                R.drawable.omg_wb_b_18_386x326,
                R.drawable.omg_wb_b_19_386x326
        });

        // Follows the same night layout: name 20 at index 0, name 21 at indexes 1 and 2, and day
        // images from index 3 on.
        mTables[TYPE_OMG_WB_B_386X326_NIGHT] = new Table(new int[]{
                R.drawable.omg_wb_b_20_386x326,
                R.drawable.omg_wb_b_21_386x326,
                R.drawable.omg_wb_b_21_386x326,
                R.drawable.omg_wb_b_04_386x326,
                R.drawable.omg_wb_b_05_386x326,
                R.drawable.omg_wb_b_06_386x326,
                R.drawable.omg_wb_b_07_386x326,
                R.drawable.omg_wb_b_08_386x326,
                R.drawable.omg_wb_b_09_386x326,
                R.drawable.omg_wb_b_10_386x326,
                R.drawable.omg_wb_b_11_386x326,
                R.drawable.omg_wb_b_12_386x326,
                R.drawable.omg_wb_b_13_386x326,
                R.drawable.omg_wb_b_14_386x326,
                R.drawable.omg_wb_b_15_386x326,
                R.drawable.omg_wb_b_16_386x326,
                R.drawable.omg_wb_b_17_386x326,
                R.drawable.omg_wb_b_18_386x326,
                R.drawable.omg_wb_b_19_386x326
        });

        // The wa, ws and wr tables below repeat the wb pattern: one 19-entry day table and one
        // night table per prefix.
        mTables[TYPE_OMG_WA_386X326] = new Table(new int[]{
                R.drawable.omg_wa_01_386x326,
                R.drawable.omg_wa_02_386x326,
                R.drawable.omg_wa_03_386x326,
                R.drawable.omg_wa_04_386x326,
                R.drawable.omg_wa_05_386x326,
                R.drawable.omg_wa_06_386x326,
                R.drawable.omg_wa_07_386x326,
                R.drawable.omg_wa_08_386x326,
                R.drawable.omg_wa_09_386x326,
                R.drawable.omg_wa_10_386x326,
                R.drawable.omg_wa_11_386x326,
                R.drawable.omg_wa_12_386x326,
                R.drawable.omg_wa_13_386x326,
                R.drawable.omg_wa_14_386x326,
                R.drawable.omg_wa_15_386x326,
                R.drawable.omg_wa_16_386x326,
                R.drawable.omg_wa_17_386x326,
                R.drawable.omg_wa_18_386x326,
                R.drawable.omg_wa_19_386x326
        });

        mTables[TYPE_OMG_WA_386X326_NIGHT] = new Table(new int[]{
                R.drawable.omg_wa_20_386x326,
                R.drawable.omg_wa_21_386x326,
                R.drawable.omg_wa_21_386x326,
                R.drawable.omg_wa_04_386x326,
                R.drawable.omg_wa_05_386x326,
                R.drawable.omg_wa_06_386x326,
                R.drawable.omg_wa_07_386x326,
                R.drawable.omg_wa_08_386x326,
                R.drawable.omg_wa_09_386x326,
                R.drawable.omg_wa_10_386x326,
                R.drawable.omg_wa_11_386x326,
                R.drawable.omg_wa_12_386x326,
                R.drawable.omg_wa_13_386x326,
                R.drawable.omg_wa_14_386x326,
                R.drawable.omg_wa_15_386x326,
                R.drawable.omg_wa_16_386x326,
                R.drawable.omg_wa_17_386x326,
                R.drawable.omg_wa_18_386x326,
                R.drawable.omg_wa_19_386x326
        });

        // Same day layout as the wa table, with ws drawables numbered 01 to 19 at indexes 0 to 18.
        mTables[TYPE_OMG_WS_386X326] = new Table(new int[]{
                R.drawable.omg_ws_01_386x326,
                R.drawable.omg_ws_02_386x326,
                R.drawable.omg_ws_03_386x326,
                R.drawable.omg_ws_04_386x326,
                R.drawable.omg_ws_05_386x326,
                R.drawable.omg_ws_06_386x326,
                R.drawable.omg_ws_07_386x326,
                R.drawable.omg_ws_08_386x326,
                R.drawable.omg_ws_09_386x326,
                R.drawable.omg_ws_10_386x326,
                R.drawable.omg_ws_11_386x326,
                R.drawable.omg_ws_12_386x326,
                R.drawable.omg_ws_13_386x326,
                R.drawable.omg_ws_14_386x326,
                R.drawable.omg_ws_15_386x326,
                R.drawable.omg_ws_16_386x326,
                R.drawable.omg_ws_17_386x326,
                R.drawable.omg_ws_18_386x326,
                R.drawable.omg_ws_19_386x326
        });

        mTables[TYPE_OMG_WS_386X326_NIGHT] = new Table(new int[]{
                R.drawable.omg_ws_20_386x326,
                R.drawable.omg_ws_21_386x326,
                R.drawable.omg_ws_21_386x326,
                R.drawable.omg_ws_04_386x326,
                R.drawable.omg_ws_05_386x326,
                R.drawable.omg_ws_06_386x326,
                R.drawable.omg_ws_07_386x326,
                R.drawable.omg_ws_08_386x326,
                R.drawable.omg_ws_09_386x326,
                R.drawable.omg_ws_10_386x326,
                R.drawable.omg_ws_11_386x326,
                R.drawable.omg_ws_12_386x326,
                R.drawable.omg_ws_13_386x326,
                R.drawable.omg_ws_14_386x326,
                R.drawable.omg_ws_15_386x326,
                R.drawable.omg_ws_16_386x326,
                R.drawable.omg_ws_17_386x326,
                R.drawable.omg_ws_18_386x326,
                R.drawable.omg_ws_19_386x326
        });

        // Same day layout again with wr drawables. Its night table below shares name 21 at indexes
        // 1 and 2, like the other 386x326 night tables.
        mTables[TYPE_OMG_WR_386X326] = new Table(new int[]{
                R.drawable.omg_wr_01_386x326,
                R.drawable.omg_wr_02_386x326,
                R.drawable.omg_wr_03_386x326,
                R.drawable.omg_wr_04_386x326,
                R.drawable.omg_wr_05_386x326,
                R.drawable.omg_wr_06_386x326,
                R.drawable.omg_wr_07_386x326,
                R.drawable.omg_wr_08_386x326,
                R.drawable.omg_wr_09_386x326,
                R.drawable.omg_wr_10_386x326,
                R.drawable.omg_wr_11_386x326,
                R.drawable.omg_wr_12_386x326,
                R.drawable.omg_wr_13_386x326,
                R.drawable.omg_wr_14_386x326,
                R.drawable.omg_wr_15_386x326,
                R.drawable.omg_wr_16_386x326,
                R.drawable.omg_wr_17_386x326,
                R.drawable.omg_wr_18_386x326,
                R.drawable.omg_wr_19_386x326
        });

        mTables[TYPE_OMG_WR_386X326_NIGHT] = new Table(new int[]{
                R.drawable.omg_wr_20_386x326,
                R.drawable.omg_wr_21_386x326,
                R.drawable.omg_wr_21_386x326,
                R.drawable.omg_wr_04_386x326,
                R.drawable.omg_wr_05_386x326,
                R.drawable.omg_wr_06_386x326,
                R.drawable.omg_wr_07_386x326,
                R.drawable.omg_wr_08_386x326,
                R.drawable.omg_wr_09_386x326,
                R.drawable.omg_wr_10_386x326,
                R.drawable.omg_wr_11_386x326,
                R.drawable.omg_wr_12_386x326,
                R.drawable.omg_wr_13_386x326,
                R.drawable.omg_wr_14_386x326,
                R.drawable.omg_wr_15_386x326,
                R.drawable.omg_wr_16_386x326,
                R.drawable.omg_wr_17_386x326,
                R.drawable.omg_wr_18_386x326,
                R.drawable.omg_wr_19_386x326
        });

        // Content background tables use the same 19-entry indexing as the omg tables, so an index
        // valid for one is valid for the other. Resource names here end in w01 to w19 instead of a
        // size suffix.
        mTables[TYPE_CONTENT_BG_A] = new Table(new int[]{
                R.drawable.content_bg_a_w01,
                R.drawable.content_bg_a_w02,
                R.drawable.content_bg_a_w03,
                R.drawable.content_bg_a_w04,
                R.drawable.content_bg_a_w05,
                R.drawable.content_bg_a_w06,
                R.drawable.content_bg_a_w07,
                R.drawable.content_bg_a_w08,
                R.drawable.content_bg_a_w09,
                R.drawable.content_bg_a_w10,
                R.drawable.content_bg_a_w11,
                R.drawable.content_bg_a_w12,
                R.drawable.content_bg_a_w13,
                R.drawable.content_bg_a_w14,
                R.drawable.content_bg_a_w15,
                R.drawable.content_bg_a_w16,
                R.drawable.content_bg_a_w17,
                R.drawable.content_bg_a_w18,
                R.drawable.content_bg_a_w19
        });

        // As with the 386x326 night tables, indexes 1 and 2 share content_bg_a_w21 and indexes 3
        // to 18 reuse the day images.
        mTables[TYPE_CONTENT_BG_A_NIGHT] = new Table(new int[]{
                R.drawable.content_bg_a_w20,
                R.drawable.content_bg_a_w21,
                R.drawable.content_bg_a_w21,
                R.drawable.content_bg_a_w04,
                R.drawable.content_bg_a_w05,
                R.drawable.content_bg_a_w06,
                R.drawable.content_bg_a_w07,
                R.drawable.content_bg_a_w08,
                R.drawable.content_bg_a_w09,
                R.drawable.content_bg_a_w10,
                R.drawable.content_bg_a_w11,
                R.drawable.content_bg_a_w12,
                R.drawable.content_bg_a_w13,
                R.drawable.content_bg_a_w14,
                R.drawable.content_bg_a_w15,
                R.drawable.content_bg_a_w16,
                R.drawable.content_bg_a_w17,
                R.drawable.content_bg_a_w18,
                R.drawable.content_bg_a_w19
        });

        mTables[TYPE_CONTENT_BG_B] = new Table(new int[]{
                R.drawable.content_bg_b_w01,
                R.drawable.content_bg_b_w02,
                R.drawable.content_bg_b_w03,
                R.drawable.content_bg_b_w04,
                R.drawable.content_bg_b_w05,
                R.drawable.content_bg_b_w06,
                R.drawable.content_bg_b_w07,
                R.drawable.content_bg_b_w08,
                R.drawable.content_bg_b_w09,
                R.drawable.content_bg_b_w10,
                R.drawable.content_bg_b_w11,
                R.drawable.content_bg_b_w12,
                R.drawable.content_bg_b_w13,
                R.drawable.content_bg_b_w14,
                R.drawable.content_bg_b_w15,
                R.drawable.content_bg_b_w16,
                R.drawable.content_bg_b_w17,
                R.drawable.content_bg_b_w18,
                R.drawable.content_bg_b_w19
        });

        mTables[TYPE_CONTENT_BG_B_NIGHT] = new Table(new int[]{
                R.drawable.content_bg_b_w20,
                R.drawable.content_bg_b_w21,
                R.drawable.content_bg_b_w21,
                R.drawable.content_bg_b_w04,
                R.drawable.content_bg_b_w05,
                R.drawable.content_bg_b_w06,
                R.drawable.content_bg_b_w07,
                R.drawable.content_bg_b_w08,
                R.drawable.content_bg_b_w09,
                R.drawable.content_bg_b_w10,
                R.drawable.content_bg_b_w11,
                R.drawable.content_bg_b_w12,
                R.drawable.content_bg_b_w13,
                R.drawable.content_bg_b_w14,
                R.drawable.content_bg_b_w15,
                R.drawable.content_bg_b_w16,
                R.drawable.content_bg_b_w17,
                R.drawable.content_bg_b_w18,
                R.drawable.content_bg_b_w19
        });

        mTables[TYPE_CONTENT_BG_C] = new Table(new int[]{
                R.drawable.content_bg_c_w01,
                R.drawable.content_bg_c_w02,
                R.drawable.content_bg_c_w03,
                R.drawable.content_bg_c_w04,
                R.drawable.content_bg_c_w05,
                R.drawable.content_bg_c_w06,
                R.drawable.content_bg_c_w07,
                R.drawable.content_bg_c_w08,
                R.drawable.content_bg_c_w09,
                R.drawable.content_bg_c_w10,
                R.drawable.content_bg_c_w11,
                R.drawable.content_bg_c_w12,
                R.drawable.content_bg_c_w13,
                R.drawable.content_bg_c_w14,
                R.drawable.content_bg_c_w15,
                R.drawable.content_bg_c_w16,
                R.drawable.content_bg_c_w17,
                R.drawable.content_bg_c_w18,
                R.drawable.content_bg_c_w19
        });

        mTables[TYPE_CONTENT_BG_C_NIGHT] = new Table(new int[]{
                R.drawable.content_bg_c_w20,
                R.drawable.content_bg_c_w21,
                R.drawable.content_bg_c_w21,
                R.drawable.content_bg_c_w04,
                R.drawable.content_bg_c_w05,
                R.drawable.content_bg_c_w06,
                R.drawable.content_bg_c_w07,
                R.drawable.content_bg_c_w08,
                R.drawable.content_bg_c_w09,
                R.drawable.content_bg_c_w10,
                R.drawable.content_bg_c_w11,
                R.drawable.content_bg_c_w12,
                R.drawable.content_bg_c_w13,
                R.drawable.content_bg_c_w14,
                R.drawable.content_bg_c_w15,
                R.drawable.content_bg_c_w16,
                R.drawable.content_bg_c_w17,
                R.drawable.content_bg_c_w18,
                R.drawable.content_bg_c_w19
        });

        // Top background table has 24 entries, indexes 0 to 23, so it accepts indexes that the
        // 19-entry tables reject. Several indexes share one drawable: for example 13 through 17
        // all give top_bg01, 19 through 23 all give top_bg09, and top_bg11 sits at both 7 and 8.
        mTables[TYPE_TOP_BG] = new Table(new int[]{
                R.drawable.top_bg01,
                R.drawable.top_bg02,
                R.drawable.top_bg03,
                R.drawable.top_bg04,
                R.drawable.top_bg05,
                R.drawable.top_bg05,
                R.drawable.top_bg06,
                R.drawable.top_bg11,
                R.drawable.top_bg11,
                R.drawable.top_bg07,
                R.drawable.top_bg08,
                R.drawable.top_bg08,
                R.drawable.top_bg08,
                R.drawable.top_bg01,
                R.drawable.top_bg01,
                R.drawable.top_bg01,
                R.drawable.top_bg01,
                R.drawable.top_bg01,
                R.drawable.top_bg10,
                R.drawable.top_bg09,
                R.drawable.top_bg09,
                R.drawable.top_bg09,
                R.drawable.top_bg09,
                R.drawable.top_bg09
        });

        // Holds the same 24 ids in the same order as the TYPE_TOP_BG table, so either type returns
        // the same drawable for a given index.
        mTables[TYPE_TOP_BG_NIGHT] = new Table(new int[]{
                R.drawable.top_bg01,
                R.drawable.top_bg02,
                R.drawable.top_bg03,
                R.drawable.top_bg04,
                R.drawable.top_bg05,
                R.drawable.top_bg05,
                R.drawable.top_bg06,
                R.drawable.top_bg11,
                R.drawable.top_bg11,
                R.drawable.top_bg07,
                R.drawable.top_bg08,
                R.drawable.top_bg08,
                R.drawable.top_bg08,
                R.drawable.top_bg01,
                R.drawable.top_bg01,
                R.drawable.top_bg01,
                R.drawable.top_bg01,
                R.drawable.top_bg01,
                R.drawable.top_bg10,
                R.drawable.top_bg09,
                R.drawable.top_bg09,
                R.drawable.top_bg09,
                R.drawable.top_bg09,
                R.drawable.top_bg09
        });

        // Window background follows the same index-to-drawable pattern as TYPE_TOP_BG, with
        // window_w_ names in place of top_bg, so index 7 gives window_w_11 and index 18 gives
        // window_w_10.
        mTables[TYPE_WINDOW_BG] = new Table(new int[]{
                R.drawable.window_w_01,
                R.drawable.window_w_02,
                R.drawable.window_w_03,
                R.drawable.window_w_04,
                R.drawable.window_w_05,
                R.drawable.window_w_05,
                R.drawable.window_w_06,
                R.drawable.window_w_11,
                R.drawable.window_w_11,
                R.drawable.window_w_07,
                R.drawable.window_w_08,
                R.drawable.window_w_08,
                R.drawable.window_w_08,
                R.drawable.window_w_01,
                R.drawable.window_w_01,
                R.drawable.window_w_01,
                R.drawable.window_w_01,
                R.drawable.window_w_01,
                R.drawable.window_w_10,
                R.drawable.window_w_09,
                R.drawable.window_w_09,
                R.drawable.window_w_09,
                R.drawable.window_w_09,
                R.drawable.window_w_09
        });

        // Identical in content and order to the TYPE_WINDOW_BG table.
        mTables[TYPE_WINDOW_BG_NIGHT] = new Table(new int[]{
                R.drawable.window_w_01,
                R.drawable.window_w_02,
                R.drawable.window_w_03,
                R.drawable.window_w_04,
                R.drawable.window_w_05,
                R.drawable.window_w_05,
                R.drawable.window_w_06,
                R.drawable.window_w_11,
                R.drawable.window_w_11,
                R.drawable.window_w_07,
                R.drawable.window_w_08,
                R.drawable.window_w_08,
                R.drawable.window_w_08,
                R.drawable.window_w_01,
                R.drawable.window_w_01,
                R.drawable.window_w_01,
                R.drawable.window_w_01,
                R.drawable.window_w_01,
                R.drawable.window_w_10,
                R.drawable.window_w_09,
                R.drawable.window_w_09,
                R.drawable.window_w_09,
                R.drawable.window_w_09,
                R.drawable.window_w_09
        });

        // Only five entries, indexes 0 to 4, named rain01 to rain05, so index i gives the name
        // numbered i + 1. An index of 5 or more throws ArrayIndexOutOfBoundsException in get.
        mTables[TYPE_HOURLY_RAIN] = new Table(new int[]{
                R.drawable.icon_hourly_rain01,
                R.drawable.icon_hourly_rain02,
                R.drawable.icon_hourly_rain03,
                R.drawable.icon_hourly_rain04,
                R.drawable.icon_hourly_rain05

        });

        // Eleven entries whose names start at rain00, so here index i gives the name numbered i
        // directly, for example index 10 gives icon_rain10. In the hourly table, by contrast,
        // index 0 gives rain01.
        mTables[TYPE_RAIN] = new Table(new int[]{
                R.drawable.icon_rain00,
                R.drawable.icon_rain01,
                R.drawable.icon_rain02,
                R.drawable.icon_rain03,
                R.drawable.icon_rain04,
                R.drawable.icon_rain05,
                R.drawable.icon_rain06,
                R.drawable.icon_rain07,
                R.drawable.icon_rain08,
                R.drawable.icon_rain09,
                R.drawable.icon_rain10
        });

        // Two entries: index 0 gives the _c drawable and index 1 the _f drawable.
        mTables[TYPE_TEMP_ICON] = new Table(new int[]{
                R.drawable.icon_temp_a_c,
                R.drawable.icon_temp_a_f
        });

        // Same two-entry _c then _f order as TYPE_TEMP_ICON, so one index selects matching
        // drawables from both tables.
        mTables[TYPE_TEMP_CHANGE] = new Table(new int[]{
                R.drawable.btn_change_a_c,
                R.drawable.btn_change_a_f
        });

        // Four entries, indexes 0 to 3, named bg01 to bg04 in order.
        mTables[TYPE_FINEDUST] = new Table(new int[]{
                R.drawable.dust_condition_bg01,
                R.drawable.dust_condition_bg02,
                R.drawable.dust_condition_bg03,
                R.drawable.dust_condition_bg04
        });
    }

    /**
     * Performs two unchecked array reads: type selects the table and id selects the entry. A type
     * outside 0 to 26, an id past that table's length, or a negative value for either throws
     * ArrayIndexOutOfBoundsException. Example: get(TYPE_RAIN, 3) reads mTables[23].mIds[3] and
     * returns R.drawable.icon_rain03.
     */
    public int get(int type, int id) {
        // mTables[type] is resolved before mIds[id], so a bad type fails before id is examined.
        return mTables[type].mIds[id];
    }

    /**
     * Non-static inner class, so each Table also keeps a reference to the ImageIds that created
     * it; its only job is to wrap one int array per type.
     */
    private class Table {
        /**
         * Public and not final, so code inside ImageIds could replace the array after
         * construction; get reads whichever array is stored at the time of the call.
         */
        public int[] mIds;

        public Table(int[] ids) {
            // Stores the caller's array reference as is, without copying, so the literal arrays
            // built in the ImageIds constructor are the arrays that get reads.
            mIds = ids;
        }
    }
}
