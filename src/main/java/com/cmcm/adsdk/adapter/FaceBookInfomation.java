/*
 * Declares an empty public class with no fields or methods.
 */
package com.cmcm.adsdk.adapter;

public class FaceBookInfomation {
}
