/*
 * Abstract base whose priority and active flag start cleared and can be cleared again through
 * reset.
 */
package unnamed;

public abstract class ResettableState {
    public int priority;
    public boolean active;
    
    public ResettableState() {
        priority = 0;
        active = false;

        reset();
    }

    public final void reset() {
        priority = 0;
        active = false;
    }
}
