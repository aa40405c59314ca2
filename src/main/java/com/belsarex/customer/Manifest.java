/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.belsarex.customer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.belsarex.customer.permission.C2D_MESSAGE";
    }
}
