/*
 * Restores previously saved stats off the calling thread and, when anything was restored, asks
 * UploadScheduler for an upload with delay 0.
 */
package unnamed;

final class LoadDataTask extends StatAsyncTask
{
  @Override
  protected final Object doInBackground(Object... params)
  {
    if (StatModel.getInstance().loadData(this.context))
      UploadScheduler.getInstance().scheduleUpload(0);
    return null;
  }
}
