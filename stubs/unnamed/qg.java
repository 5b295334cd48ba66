// Stand-in for the outside enum qg, which no registry serves under this name: the order of a file
// tree walk.
package unnamed;

public enum qg {
    /** Each folder after its contents. */
    BOTTOM_UP
}
