/*
 * Declares an empty public class that holds no constants or methods.
 */
package streame.client.application.utils;

public class Constants {


}
