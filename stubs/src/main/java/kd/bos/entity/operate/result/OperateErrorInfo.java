/*
 * Stand-in for the platform's one error line of an operation result (kd.bos.entity.operate.result.OperateErrorInfo).
 */
package kd.bos.entity.operate.result;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private ErrorLevel level = ErrorLevel.Error;
    private String message;
    private String title;

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return level + (title == null ? "" : " [" + title + "]") + ": " + message;
    }
}
