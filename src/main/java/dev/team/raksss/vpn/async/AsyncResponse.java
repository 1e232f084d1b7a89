package dev.team.raksss.vpn.async;

/**
 * AsyncResponse interface to handle finishing process into Activities/Fragments
 */
public interface AsyncResponse {
    /**
     * This function will handle output when process is finished
     * @param output result of the process, null when it finished without an error
     */
    void processFinish(String output);
}
