package soap;

/**
 * CMS protocol version 5 (see SoapService for what each version offers).
 */
public class SoapServiceV5 extends SoapService {
    public SoapServiceV5(String xmdsUrl, int legacy, String serverKey) {
        super(xmdsUrl, legacy, serverKey);
    }

    @Override
    public int getVersion() {
        return 5;
    }
}
