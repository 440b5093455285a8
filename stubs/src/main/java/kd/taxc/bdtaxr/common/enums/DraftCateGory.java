// Stand-in for the base tax module's draft categories: overseas VAT and overseas income tax.
package kd.taxc.bdtaxr.common.enums;

public enum DraftCateGory {
    HW_ZZS("hwzzs"),
    HW_QYSDS("hwqysds");

    private final String category;

    DraftCateGory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
