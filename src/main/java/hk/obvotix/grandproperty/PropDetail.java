package hk.obvotix.grandproperty;

// TEMPORARY scaffold
public class PropDetail extends ABActivity {
}
