package merchant.event;

/** Posted on the global bus after a payment screen has shown its result; only its type carries meaning. */
public class PayResultEvent {
}
