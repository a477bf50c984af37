/*
 * Builds an RFS request whose three values become strings through setValue. A 50-byte file of type
 * 7 sends flen 50 and ftype 7, as the file update test checks.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Announces a file of the given type, name and length; the tracker answers SFS, then takes the
 * file's records on the binary characteristic.
 */
public class FileTransferStart extends BaseRequest {
    public FileTransferStart(String type, String fileName, int length) {
        super(Type.FT_START);
        setValue(Key.ftype, type);
        setValue(Key.fname, fileName);
        setValue(Key.flen, length);
    }
}
