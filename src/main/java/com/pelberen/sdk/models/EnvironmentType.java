/*
 * Named environments each tagged with an int code, convertible both ways through get and
 * fromValue.
 */
package com.pelberen.sdk.models;

public enum EnvironmentType {
    AWS(0),
    TEST(1),
    DEV(2),
    PCL_PROD(3),
    HCT(4),
    INTEL(5),
    STAGE(6),
    AIRSYS(7),
    BLUE_WHITE(8),
    MPN_MOBILE(9),
    MPN_DEMO(10),
    VODAFONE_NEW_BERRY(11),
    VF_DUSSELDORF_LAB(12),
    VODAFONE_CENTRICA(13),
    VODAFON_EAVON_LAB(14),
    VODAFONE_MPN_DEMO(15),
    VODAFONE_STAGE(16),
    JOEY(17),
    BARASH(18),
    MICHAEL(19),
    PCL_STAGE(20),
    TEST_INTERNAL(21),
    DEMO_LAPTOP(22),
    MICROSOFT_5G_LAB(23),
    SYNCH_IL(24),
    /**
     * Code 25 is not assigned, so fromValue(25) returns null.
     */
    POLYGON(26),
    UH_NIMBUS(27),
    HCT_LAB(28),
    EKAB(29),
    HYBAR(30),
    WAVE1(31)
    ;

    private int value;

    EnvironmentType(int value){
        this.value = value;
    }

    /**
     * Scans all constants in order and returns the first with a matching code; an unknown code,
     * such as 32 or a negative number, gives null, so callers must check.
     */
    public static EnvironmentType fromValue(int value) {
        for (EnvironmentType state : EnvironmentType.values()) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }

    public int get(){
        return this.value;
    }

    @Override
    public String toString() {
        return name();
    }
}
