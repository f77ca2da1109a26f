/*
 * Describes what is requested for a package: an operation, an update type and a force-partial
 * flag, with the first two stored as int ordinals of the nested enums.
 */
package com.obsatro.mapupdatelibrary.types;

public class UpdateAction {
    protected int mUpdateOperation;
    protected int mUpdateType;
    protected boolean mUpdateForcePartial;

    /**
     * Stored values are ordinals, so reordering or inserting constants in either enum changes the
     * meaning of every stored int.
     */
    public enum UpdateType {
        kTypeUndefined,
        kTypeIncremental,
        kTypePartial
    }

    public enum UpdateOperation {
        kOperationUndefined,
        kOperationAutoUpdate,
        kOperationUpdate,
        kOperationDelete
    }

    /**
     * Takes raw ints without range checks; a value that matches no ordinal makes both
     * isUpdateOperation and isDeleteOperation false.
     */
    public UpdateAction(int aUpdateOperation, int aUpdateType, boolean aUpdateForcePartial) {
        this.mUpdateOperation = aUpdateOperation;
        this.mUpdateType = aUpdateType;
        this.mUpdateForcePartial = aUpdateForcePartial;
    }

    public UpdateAction() {
        this.mUpdateOperation = UpdateOperation.kOperationUndefined.ordinal();
        this.mUpdateType = UpdateType.kTypeUndefined.ordinal();
        this.mUpdateForcePartial = false;
    }
    public int getUpdateOperation() {
        return this.mUpdateOperation;
    }

    public int getUpdateType() {
        return this.mUpdateType;
    }

    public boolean getUpdateForcePartial() {
        return this.mUpdateForcePartial;
    }

    public boolean isUpdateOperation() {
        // Automatic and explicit updates both count as update operations, which is what
        // InstalledPackage.getState tests.
        return this.mUpdateOperation == UpdateOperation.kOperationAutoUpdate.ordinal()
                || this.mUpdateOperation == UpdateOperation.kOperationUpdate.ordinal();
    }

    public boolean isDeleteOperation() {
        return this.mUpdateOperation == UpdateOperation.kOperationDelete.ordinal();
    }

    @Override
    public int hashCode() {
        // Equivalent to the usual 31-based hash over the three fields. For example, operation 2,
        // type 1 and no force-partial give 31*(31+2)+1 = 1024, then 1024*31 = 31744.
        int result1 = 31 * (31 + this.mUpdateOperation) + this.mUpdateType;
        result1 = 31 * result1 + (this.mUpdateForcePartial ? 1 : 0);
        return result1;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(obj == null) {
            return false;
        } else if(!(obj instanceof UpdateAction)) {
            return false;
        } else {
            UpdateAction other = (UpdateAction)obj;
            return this.mUpdateOperation != other.getUpdateOperation() ? false :
                    (this.mUpdateType != other.getUpdateType() ? false :
                            this.mUpdateForcePartial == other.getUpdateForcePartial());
        }
    }
}
