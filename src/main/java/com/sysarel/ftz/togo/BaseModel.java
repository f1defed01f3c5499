/*
 * Empty public class that declares no fields, constructors or methods.
 */
package com.sysarel.ftz.togo;

public class BaseModel {

}
