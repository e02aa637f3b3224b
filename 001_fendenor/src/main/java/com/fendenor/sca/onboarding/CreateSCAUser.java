/*
 * Declares an empty public class with no fields or methods.
 */
package com.fendenor.sca.onboarding;

public class CreateSCAUser {

}
