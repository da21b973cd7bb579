package app.logging;

/** One usage_log row: how often a method of a class was called. */
public class UsageLogEntry {
    private String className;
    private String methodName;
    /**
     * Starts at 0 until set. This object does no counting itself.
     */
    private int count;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
