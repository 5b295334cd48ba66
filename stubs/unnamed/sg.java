// Stand-in for the outside interface sg, which no registry serves under this name: a function of
// no argument.
package unnamed;

public interface sg<R> {
    R a();
}
