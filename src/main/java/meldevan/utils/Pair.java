package meldevan.utils;

/**
 * Two values held together; both are public and may be changed in place.
 */
public class Pair<A, B> {
    public A first;
    public B second;

    public Pair(A first, B second){
	this.first = first;
	this.second = second;
    }
}
