/*
 * Runs on StatModel's handler thread once postSave's delay expires, and writes the data under
 * filesPath only when hasPendingData reports something to keep.
 */
package unnamed;

final class SaveRunnable
  implements Runnable
{
  private StatModel owner;

  SaveRunnable(StatModel model)
  {
    this.owner = model;
  }

  @Override
  public final void run()
  {
    if (this.owner.hasPendingData())
      StatModel.saveData(this.owner, this.owner.filesPath);
    else
      StatUtils.logDebug("no data no need save data");
  }
}
