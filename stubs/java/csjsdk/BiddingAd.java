// Stand-in for the outside ad SDK's bidding interface (readable naming scheme): the loss and win
// notices an ad receives after the auction.
package csjsdk;

public interface BiddingAd {
    void loss(double winPrice, String lossReason, String winBidder);

    void win(double price);
}
