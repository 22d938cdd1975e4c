package slc.launcher.context;

/** Measures one step of the launcher; the time taken is shown with -debug. */
public final class SlcTimer {

  private final SlcCliContext context;
  private final String name;
  private final long start = System.nanoTime();

  SlcTimer(SlcCliContext context, String name) {
    this.context = context;
    this.name = name;
  }

  /** Ends the step and shows its time with -debug. */
  public void done() {
    context.debugPrint(name + ": " + (System.nanoTime() - start) / 1_000_000 + " ms");
  }

}
