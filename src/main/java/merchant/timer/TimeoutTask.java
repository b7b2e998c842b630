package merchant.timer;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask
{

    final TimeoutWatcher.TimerController owner;

    TimeoutTask(TimeoutWatcher.TimerController timercontroller)
    {
        owner = timercontroller;
    }

    // Posts message 3 unless the watcher has already finished, then stops the timer.
    @Override
    public final void run()
    {
        // A timeout that fires after the watcher has finished posts nothing.
        if(!owner.outer.finished)
        {
            owner.outer.handler.sendEmptyMessage(3);
        }
        // Cancelling stops the whole timer, so this task runs at most once and nothing more can be
        // scheduled on it.
        owner.outer.timer.cancel();
        owner.outer.timer.purge();
    }
}
