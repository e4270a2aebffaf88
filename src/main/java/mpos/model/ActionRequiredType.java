/*
 * Enumerates the action-required kinds: nine constants from ActionRequiredTypeNone to
 * ActionRequiredTypeQuickChip, with no fields and only ordinals to tell them apart.
 */
package mpos.model;

public enum ActionRequiredType {
   ActionRequiredTypeNone,
   ActionRequiredTypeMIDSelection,
   ActionRequiredTypeCVMPinVerification,
   ActionRequiredTypeRewardPointSelection,
   ActionRequiredTypeMIDSelectionAndCVMPinVerification,
   ActionRequiredTypeGoOnboardProcessing,
   ActionRequiredTypeCVMTypeSelection,
   ActionRequiredTypeMCCSAccountSelection,
   ActionRequiredTypeQuickChip;
}
