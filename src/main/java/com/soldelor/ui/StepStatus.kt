package com.soldelor.ui

/** 步骤的状态类型。 */
enum class StepStatus { PENDING, ACTIVE, OK, WARN, ERROR }
