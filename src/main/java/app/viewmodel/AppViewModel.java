package app.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import cz.sysazo.chmu.App;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

/** Base class of view models that are a coroutine scope */
public abstract class AppViewModel extends AndroidViewModel implements CoroutineScope {

    public final CompletableJob job = JobKt.Job(null);

    public AppViewModel(Application application) {
        super(application);
    }

    @Override
    public void onCleared() {
        // Cancelling the job ends every coroutine started in this scope once the view model is
        // cleared.
        job.cancel((CancellationException) null);
    }

    public final String getStringResource(int stringResId) {
        return this.<App>getApplication().getApplicationContext().getString(stringResId);
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        // Coroutines launched here default to the main thread and are children of job.
        return Dispatchers.getMain().plus(job);
    }

}
