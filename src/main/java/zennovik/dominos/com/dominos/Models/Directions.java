/*
 * Wraps one direction string, read and written through a getter and a setter; the no-argument
 * constructor leaves it null.
 */
package zennovik.dominos.com.dominos.Models;

public class Directions {
    String direction;

    public Directions(){}

    public Directions(String direction) {
        this.direction = direction;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
