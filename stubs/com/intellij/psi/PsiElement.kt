// Stand-in for the IDE platform.
package com.intellij.psi

class PsiElement(val project: com.intellij.openapi.project.Project)
