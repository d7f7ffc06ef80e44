/*
 * Empty abstract base type with no members.
 */
package com.gardavio.qizhe.utils;

public abstract class AbstractUtilBase {
}
