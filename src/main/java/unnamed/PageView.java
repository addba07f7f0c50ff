/*
 * Holds one page visit. getDuration computes end minus start and caches it once positive. It
 * returns 0 while the page is unfinished or the times give a negative span, and it recomputes on
 * later calls in that case.
 */
package unnamed;

public final class PageView
{
  String pageName = null;
  long startTime = -1L;
  long endTime = -1L;
  long duration = 0L;

  public final long getDuration()
  {
    long result = 0L;
    if (this.duration > 0L)
    {
      result = this.duration;
    }
    else
    {
      this.duration = (this.endTime - this.startTime);
      if (this.duration >= 0L)
        result = this.duration;
    }
    return result;
  }
}
