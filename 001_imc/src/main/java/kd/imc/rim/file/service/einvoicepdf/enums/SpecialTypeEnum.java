/*
 * Maps special-business codes to a constant that carries the template node name and the label
 * printed for that business.
 */
package kd.imc.rim.file.service.einvoicepdf.enums;

/**
 * 特定业务类型。identification是模板CONTENT下为该业务覆盖的子节点名，msg印在票面specialMark处。
 */
public enum SpecialTypeEnum {
    CONSTRUCTION_SERVICE("03", "construction", "建筑服务"),
    CARGO_TRANSPORT_SERVICE("04", "cargoTransport", "货物运输服务"),
    // 不动产销售与经营租赁共用一个子节点
    SALE_OF_REAL_ESTATE("05", "realEstate", "不动产销售"),
    /**
     * The lookup by code still tells the two apart although they share a node, e.g. "06" gives
     * REAL_ESTATE_OPERATING_LEASE with node "realEstate".
     */
    REAL_ESTATE_OPERATING_LEASE("06", "realEstate", "不动产经营租赁服务"),
    PASSENGER_TRANSPORT("09", "passengerTransport", "旅客运输服务");

    private final String value;
    private final String identification;
    private final String msg;

    SpecialTypeEnum(String value, String identification, String msg) {
        this.value = value;
        this.identification = identification;
        this.msg = msg;
    }

    public String getIdentification() {
        return identification;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 非特定业务返回null
     */
    public static SpecialTypeEnum getSpecialTypeByValue(String value) {
        // The codes are not consecutive: "07", "08", null and any other value return null.
        for (SpecialTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
