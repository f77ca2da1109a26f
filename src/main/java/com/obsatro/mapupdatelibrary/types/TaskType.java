/*
 * Lists four kinds of map task: update, cancel update, delete and restore.
 */
package com.obsatro.mapupdatelibrary.types;

public enum TaskType {
    ETaskTypeUpdateMap,
    ETaskTypeCancelUpdate,
    ETaskTypeDeleteMap,
    ETaskTypeRestore
}
