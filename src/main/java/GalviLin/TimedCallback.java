package GalviLin;

/**
 * Defines a callback interface for an object that is notified on timer ticks.
 *
 */
interface TimedCallback
{
    /**
     * Called on each tick.
     *
     * @param   elapsedMs       Number of elapsed milliseconds.
     * @param   count           Number of ticks.
     */
    void onTick(long elapsedMs, int count);
}
