/*
 * Decides whether an action, revision and SDP fit together: "answer" needs revision above 0 and an
 * SDP starting "v=0" of at most 24,000 characters, while "advertise", "read" and "request" need
 * revision 0 and no SDP.
 */
package app.talrerix.mobile;

public final class NativeCallRestartPolicy {
    private NativeCallRestartPolicy() {}

    public static boolean valid(String action, int revision, String sdp) {
        if ("answer".equals(action)) {
            return revision > 0 && sdp != null && sdp.startsWith("v=0") && sdp.length() <= 24_000;
        }
        return ("advertise".equals(action) || "read".equals(action) || "request".equals(action))
            && revision == 0
            && sdp == null;
    }
}
