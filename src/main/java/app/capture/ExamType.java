/*
 * Three exam kinds, each overriding toString to give a short display label.
 */
package app.capture;

public enum ExamType {
  NEW_EXAM {
    @Override
    public String toString() {
      return "Exam";
    }
  },
  EMERGENCY_EXAM {
    @Override
    public String toString() {
      return "Emergency";
    }
  },
  DRAFT_EXAM {
    @Override
    public String toString() {
      return "From Draft";
    }
  }
}
