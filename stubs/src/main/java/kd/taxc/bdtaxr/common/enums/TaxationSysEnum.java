// Stand-in for the base tax module's taxation system enum: the mainland system.
package kd.taxc.bdtaxr.common.enums;

public enum TaxationSysEnum {
    CHAIN_MAINLAND(1L);

    private final Long id;

    TaxationSysEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
