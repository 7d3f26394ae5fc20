package renralia;

public final class Tokenizer {
    private String input;
    private int position = 0;

    /**
     * Position starts at -1 so the first advance lands on index 0.
     */
    public Tokenizer(String s) {
        input = s;
        position = -1;
    }

    public final void setInput(String s) {
        input = s;
        position = -1;
    }

    /**
     * Returns the text up to the next semicolon; a last field with no semicolon is returned only
     * when shorter than 100 characters.
     */
    public final String nextToken() {
        ++position;
        if (position >= input.length()) return null;

        int start = 0;
        if (position > 0) start = position;

        try {
            position = input.indexOf(";", position);
        } catch (Exception e) {
            return null;
        }
        if (position == -1 && input.length() - start < 100) {
            position = input.length();
        } else if (start == -1) {
            return null;
        }
        try {
            return input.substring(start, position);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Moves past one field without building a string.
     */
    public final void skipToken() {
        ++position;
        if (position >= input.length()) return;
        try {
            position = input.indexOf(";", position);
            if (position == -1) position = input.length();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the next field split on the given delimiter; the last field runs to the end of the
     * input.
     */
    public final String nextField(char delimiter) {
        ++position;
        if (position >= input.length()) return null;

        int start = position;

        try {
            position = input.indexOf(delimiter, position);
            if (position == -1) position = input.length();
        } catch (Exception e) {
        }

        if (start == -1 || position == -1) return null;
        return input.substring(start, position);
    }
}
