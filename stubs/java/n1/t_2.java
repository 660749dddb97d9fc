// Stand-in for the outside ad SDK's dislike interface (obfuscated naming scheme): the reasons a
// player gives for closing an ad.
package n1;

public interface t_2 {
    interface a_2 {
        void onShow();

        void onSelected(int index, String reason, boolean enforce);

        void onCancel();
    }
}
