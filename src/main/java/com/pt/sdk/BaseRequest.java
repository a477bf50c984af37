/*
 * Models a request frame as a type code plus string key/value pairs kept in the inherited mParams.
 * Outbound subclasses pass a Type to the protected constructor and add pairs with setValue, while
 * inbound ones wrap a received ControlFrame and read pairs with getValue.
 */
package com.pt.sdk;

/**
 * A request frame ("$R..."), sent by the app or received from the tracker.
 */
public class BaseRequest extends ControlFrame {
    /** Wire frame types. The tracker's answer to a request "R.." is the response "S..". */
    public enum Type {
        EVENT("REV"), STORED_EVENTS("RSE"), SPN_DATA_EVENT("RSN"), FT_END("RFE"),
        TRACKER_INFO("RIF"), FT_START("RFS"), GET_DTC("RDT"), CLEAR_DTC("RCD"),
        GET_STORED_EVENTS_COUNT("RSC"), RETRIEVE_STORED_EVENTS("RRS"), CLEAR_STORED_EVENTS("RCS"),
        GET_SYS_VAR("RGV"), SET_SYS_VAR("RSV"), GET_VEH_INFO("RVI"), SET_SPN("RSP");

        private final String mValue;

        Type(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    /** Wire keys of the frames' key/value pairs. */
    public enum Key {
        /**
         * Pairs are stored under name(), so a constant's spelling is its wire key and renaming one
         * changes the frame.
         */
        ev, geo, dt, odo, mvi, bvi, fus, ftype, fname, flen, st, var, val, spn, en
    }

    public BaseRequest(ControlFrame received) {
        super(received);
    }

    protected BaseRequest(Type type) {
        super(type.value());
    }

    public String getValue(Key key) {
        return mParams.get(key.name());
    }

    protected void setValue(Key key, Object value) {
        // String.valueOf turns any value into text: 190 becomes "190", and a null becomes "null".
        mParams.put(key.name(), String.valueOf(value));
    }
}
