package com.dorbetix.dorbetix.workflows

/**
 * a class that combines a workflow key with a parameter to inject into the workflow init as part of initialization
 */
class KeyAndArg(val key: WorkflowKey, val arg: Any? = null)
