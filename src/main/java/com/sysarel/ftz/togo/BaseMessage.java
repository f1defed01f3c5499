/*
 * Holds the code, message and result strings of a server reply on top of BaseModel. Code and
 * message can be read, and all three can be set.
 */
package com.sysarel.ftz.togo;

public class BaseMessage extends BaseModel {

    private String result;

    private String code;

    private String message;

    public void setResult(String result) {
        this.result = result;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
