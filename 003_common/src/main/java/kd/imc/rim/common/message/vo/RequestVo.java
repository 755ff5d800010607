package kd.imc.rim.common.message.vo;

/**
 * An open-API request: the interface code (OpenApiInterfaceCodeEnum), the calling business system's code
 * (invsm_app_access_config.code) and the business data, encrypted as sent and plain after decryption.
 */
public class RequestVo {

    private String interfaceCode;

    private String businessSystemCode;

    private String data;

    public String getInterfaceCode() {
        return interfaceCode;
    }

    public void setInterfaceCode(String interfaceCode) {
        this.interfaceCode = interfaceCode;
    }

    public String getBusinessSystemCode() {
        return businessSystemCode;
    }

    public void setBusinessSystemCode(String businessSystemCode) {
        this.businessSystemCode = businessSystemCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
