// Stand-in for the base tax module's declaration models: each model's id and the entity of its declare mains.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {
    TSD001(1L, "tpo_declare_main_tsd");

    private final Long id;
    private final String model;

    MultiTableEnum(Long id, String model) {
        this.id = id;
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public Long getId() {
        return id;
    }

    public static Long getModelIdByNumber(String number) {
        for (MultiTableEnum value : values()) {
            if (value.model.equals(number)) {
                return value.id;
            }
        }
        return null;
    }
}
