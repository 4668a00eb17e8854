/*
 * Declares an empty class with no fields, methods or annotations.
 */
package cn.com.talrevex.spring.boot.starter.model;

public class TFModelConfiguration {

}
