// Stand-in for the outside class wh, which no registry serves under this name: the base of
// MainActivity's function objects, given the number of arguments that the function takes.
package unnamed;

public abstract class wh {
    public wh(int arity) {
    }
}
