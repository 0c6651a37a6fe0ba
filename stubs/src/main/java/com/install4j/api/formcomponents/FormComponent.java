// Stand-in for install4j's API: only what the installer scripts in 001_part call (no install4j here).
package com.install4j.api.formcomponents;

public interface FormComponent {
}
