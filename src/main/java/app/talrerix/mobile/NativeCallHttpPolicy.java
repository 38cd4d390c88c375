package app.talrerix.mobile;

/** HTTP statuses treated as definite failures rather than retryable ones. */
public final class NativeCallHttpPolicy {
  private NativeCallHttpPolicy() {}
  /**
   * Any 4xx is definite except 408, 425 and 429. All other statuses are retryable.
   */
  public static boolean definiteFailure(int status) {
    return status >= 400 && status < 500
        && status != 408 && status != 425 && status != 429;
  }
}
