/*
 * Sorts files by name so that digit runs compare as numbers. Two names are walked together:
 * matching digit runs are compared as BigInteger values, so runs of any length never overflow, and
 * other characters are compared by char code. For example, "2.jpg" against "10.jpg" compares 2
 * with 10 and returns a negative value. Leading zeros carry no weight, so "01.jpg" and "1.jpg"
 * compare equal.
 */
package ca.ixtevio.balu.ixtevio;

import java.io.File;
import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders files by name in natural order: runs of digits are compared as numbers, so 2.jpg comes
 * before 10.jpg.
 */
public class AlphanumFileComparator implements Comparator<File> {

    @Override
    public int compare(File fileA, File fileB) {
        String nameA = fileA.getName();
        String nameB = fileB.getName();
        int a = 0;
        int b = 0;
        while (a < nameA.length() && b < nameB.length()) {
            if (Character.isDigit(nameA.charAt(a)) && Character.isDigit(nameB.charAt(b))) {
                int endA = digitsEnd(nameA, a);
                int endB = digitsEnd(nameB, b);
                // Equal runs such as "007" and "7" both advance past their digits, even though the
                // runs differ in length.
                int result = new BigInteger(nameA.substring(a, endA)).compareTo(new BigInteger(nameB.substring(b, endB)));
                if (result != 0) return result;
                a = endA;
                b = endB;
            } else {
                if (nameA.charAt(a) != nameB.charAt(b)) return nameA.charAt(a) - nameB.charAt(b);
                a++;
                b++;
            }
        }
        // This is reached when either name runs out. The name with more characters left sorts
        // later, and it is 0 only when both are used up.
        return (nameA.length() - a) - (nameB.length() - b);
    }

    private static int digitsEnd(String name, int start) {
        while (start < name.length() && Character.isDigit(name.charAt(start))) start++;
        return start;
    }
}
