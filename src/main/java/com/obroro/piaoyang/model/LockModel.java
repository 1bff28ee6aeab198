/*
 * Carries only the inherited code and codeMsg, with no data block.
 */
package com.obroro.piaoyang.model;

public class LockModel extends BaseDTOModel {
}
