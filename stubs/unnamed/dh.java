// Stand-in for the outside interface dh, which no registry serves under this name: a function of
// one argument.
package unnamed;

public interface dh<P, R> {
    R c(P argument);
}
