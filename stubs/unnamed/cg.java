// Stand-in for the outside class cg, which no registry serves under this name: the unit value
// that functions with no result return.
package unnamed;

public final class cg {
    public static final cg a = new cg();

    private cg() {
    }
}
