/*
 * Mutable pair of a name string and an int value, both public.
 */
package unnamed;

public final class NamedValue {
    public String name;
    public int value;

    public NamedValue(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
