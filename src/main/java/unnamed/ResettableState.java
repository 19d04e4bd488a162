package unnamed;

public abstract class ResettableState {
    public int counter;
    public boolean active;
    
    public ResettableState() {
        counter = 0;
        active = false;

        reset();
    }

    /**
     * reset is final, so the constructor's call cannot reach subclass code before the subclass
     * fields are initialised.
     */
    public final void reset() {
        counter = 0;
        active = false;
    }
}
