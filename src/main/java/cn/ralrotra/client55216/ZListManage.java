/*
 * Declares an empty ZListManage class with no fields or methods.
 */
package cn.ralrotra.client55216;

public class ZListManage {
}
