// Stand-in for the outside ad SDK's load error (obfuscated naming scheme).
package n1;

public final class c_2 {
    private final int code;
    private final String msg;

    c_2(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
