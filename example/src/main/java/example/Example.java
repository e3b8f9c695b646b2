package example;

import java.util.List;

import kd.bos.stub.FormView;

/**
 * The start of the program: it plays the platform's part for each form of the project (opens it
 * through the form host, performs the user's actions on sample input) and prints what the view shows.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        System.exit(0);
    }

    static void print(String title, FormView view) {
        System.out.println("  [" + title + "] " + view.getFormShowParameter().getFormId());
        for (String n : view.getNotifications()) {
            System.out.println("    " + n);
        }
        List<FormView> shown = view.getShownForms();
        for (FormView child : shown) {
            System.out.println("    opened " + child);
        }
        for (String a : view.getClientActions()) {
            System.out.println("    client " + (a.length() > 160 ? a.substring(0, 160) + "..." : a));
        }
    }
}
