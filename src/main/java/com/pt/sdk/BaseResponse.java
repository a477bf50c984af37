/*
 * Models a response frame the same way as BaseRequest: a type code from Type plus string pairs in
 * mParams. It is built from a Type for the app's own answers, or from a received ControlFrame for
 * the tracker's.
 */
package com.pt.sdk;

/**
 * A response frame ("$S..."), sent by the tracker or by the app.
 */
public class BaseResponse extends ControlFrame {
    /** Wire frame types, each the answer to the request of the same suffix. */
    public enum Type {
        SIF("SIF"), FT_START("SFS"), FT_END("SFE"), GET_DTC("SDT"), CLEAR_DTC("SCD"),
        GET_STORED_EVENTS_COUNT("SSC"), RETRIEVE_STORED_EVENTS("SRS"), CLEAR_STORED_EVENTS("SCS"),
        GET_SYS_VAR("SGV"), SET_SYS_VAR("SSV"), GET_VEH_INFO("SVI"), SET_SPN("SSP");

        private final String mValue;

        Type(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    public BaseResponse(ControlFrame received) {
        super(received);
    }

    protected BaseResponse(Type type) {
        super(type.value());
    }

    /**
     * Reuses BaseRequest.Key, so requests and responses share one set of wire keys, e.g. val in
     * GetSystemVar's answer.
     */
    public String getValue(BaseRequest.Key key) {
        return mParams.get(key.name());
    }

    protected void setValue(BaseRequest.Key key, Object value) {
        mParams.put(key.name(), String.valueOf(value));
    }
}
