/*
 * Sealed commands a Workflow emits through presenters(): start a PresenterKey or pop displayed
 * entries.
 */
package com.dorbetix.dorbetix.workflows

sealed class Presenter {
    class Start(val key: PresenterKey): Presenter()
    object Pop: Presenter()
    object PopAllFromWorkflow: Presenter()
    class PopToTag(val key: WorkflowKey): Presenter()
}
