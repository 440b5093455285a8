// Stand-in for the base tax module's taxation systems of the overseas countries (plain ids, seeded under these ids).
package kd.taxc.bdtaxr.common.enums;

public enum TaxationsysMappingEnum {
    USA(2L),
    DEU(3L),
    JAP(4L);

    private final Long id;

    TaxationsysMappingEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
